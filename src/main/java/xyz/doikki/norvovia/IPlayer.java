/*
 * A player's controls, state queries and events, named after the HTML media element's.
 */
package xyz.doikki.norvovia;

import org.json.JSONObject;

import java.util.List;

/**
 * Describes what a caller needs to drive one player. Play hands over candidate sources, the
 * control methods and the Get, Is and Set methods act on playback, and SendEvent carries named
 * commands with JSON parameters. NorvoViaEventListener receives the playback events, and SyncInfo
 * returns a JSON snapshot of the state.
 */
public interface IPlayer {

    interface NorvoViaEventListener {
        void OnCanPlayThrough();

        void OnEof();

        void OnError(int what, String message);

        void OnPause();

        void OnPlay();

        /**
         * Carries the failing source and the player type, so a listener can tell which player
         * failed.
         */
        void OnPlayError(PlayerSource dataSource, int playerType);

        void OnPlaying();

        void OnTimeUpdate(long duration);

        void OnWaiting();
    }

    enum PlayerEvent {
        /** Plays the source again; param "resetPosition" (default true) starts it from 0. */
        REPLAY
    }

    void AddEventListener(NorvoViaEventListener listener);

    void RemoveEventListener(NorvoViaEventListener listener);

    void SendEvent(PlayerEvent ev, JSONObject param);

    PlayerSource getCurrentSource();

    /**
     * Takes a list so an implementation can choose among candidate sources; the boolean tells
     * whether playback was started.
     */
    boolean Play(List<PlayerSource> dataSources);

    void Pause();

    void Resume();

    void Seek(long time);

    void Destroy();

    BufferRange GetBuffered();

    long GetCurrentTime();

    long GetDuration();

    int GetHeight();

    float GetSpeed();

    float GetVolume();

    int GetWidth();

    boolean IsLoop();

    boolean IsMuted();

    boolean IsPaused();

    void SetLoop(boolean loop);

    void SetMuted(boolean muted);

    void SetSpeed(float value);

    void SetVolume(float value);

    JSONObject SyncInfo();
}
