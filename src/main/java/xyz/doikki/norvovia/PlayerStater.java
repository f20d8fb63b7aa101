/*
 * Wraps a Player built on the same view, forwarding every playback control call to it while
 * gathering playback quality statistics. Data arrives three ways: a once-per-second poll of the
 * view's fps, TCP speed and drop-rate readings that runs only while counting is on; the view's
 * internal listener, which reports each HTTP segment and internal error; and the inner player's
 * events, which are counted and then relayed to one external listener. Poll samples fill
 * per-period fields that checkReport logs and clears every three seconds. Session totals are kept
 * for SyncInfo snapshots and for a final log in Destroy.
 */
package xyz.doikki.norvovia;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import vzlogger.Logger;
import vzlogger.VPlayerConfig;

import xyz.doikki.videoplayer.player.AbstractPlayer;
import xyz.doikki.videoplayer.player.BaseVideoView;

/**
 * 播放器统计包装器
 * <p>
 * 实现 IPlayer 接口，内部持有真实的 Player，
 * 通过轮询播放器视图的只读指标来统计卡顿、码率、TS 下载等信息。
 * 交互逻辑完全委托给 Player。
 */
public class PlayerStater implements IPlayer {

    /**
     * Poll period; each run of pollRunnable_ schedules the next run this far ahead.
     */
    private static final long POLL_MS = 1000;
    private static final long TS_SLOW_THRESHOLD_MS = 3000;
    private static final long WINDOW_MS = 3000;

    // ===== 外部监听 =====
    private IPlayer.NorvoViaEventListener externalListener_;

    // ===== 被包装的 Player =====
    private final Player inner_;
    /**
     * Supplies the polled metrics and is handed to the inner Player; the listeners the constructor
     * adds to it are removed again in Destroy.
     */
    private final NorvoViaView norvoViaView_;
    /**
     * Wall-clock construction time, the base for first-frame time and for the SyncInfo "time"
     * field.
     */
    private final long startTimeMs_;
    private final int playerType_;
    /**
     * Makes onFirstFrame act only on the first OnPlaying, so first-frame time and frame rate are
     * captured once.
     */
    private boolean firstFrameRecorded_;

    /**
     * Stays -1 until the first frame; getFrameRate prefers it over the estimate.
     */
    private float videoFrameRate_ = -1; // 容器元数据中的帧率（App 层查询）

    /**
     * A TS or M3U8 request counts as slow when its cost time is strictly greater than this,
     * whether or not it succeeded.
     */
    private final long slowRequestThreshold_; // TS/M3U8 慢请求判定阈值 (ms)
    // 三分钟滑动窗口
    private final TimeWindow stallCountWindow_ = new TimeWindow(180_000);
    /**
     * Fed each stall's duration when buffering ends and fed zero on every poll; checkReport logs
     * its report value and window length whenever feed returns true.
     */
    private final TimeWindow stallDurationWindow_ = new TimeWindow(180_000);

    // ===== 统计相关 =====
    private final Handler handler_;
    /**
     * True between startCounting and stopCounting; a poll run that finds it false returns without
     * rescheduling, which ends the loop.
     */
    private boolean isCounting_;

    /**
     * Wall-clock time of the last periodic report; checkReport reports and resets once 3000 ms
     * have passed since it.
     */
    private long lastReportTime_;
    /**
     * elapsedRealtime when buffering began, or 0 when not buffering; a repeated buffering start
     * keeps the earlier time, and a buffering end with no start records no stall.
     */
    private long bufferingStartElapsed_;

    // 计数（本轮报告周期内）
    private int stallCount_;
    /**
     * Sum of the stall durations in the current report period, cleared by reset.
     */
    private long windowStallDurationMs_;

    // 采样统计（轮询指标）
    private int fpsSampleCount_;
    private float fpsTotal_;
    private float fpsMin_ = Float.MAX_VALUE;
    /**
     * Extreme sentinels so that the first sample in a period replaces both min and max; reset
     * restores them.
     */
    private float fpsMax_ = Float.MIN_VALUE;

    /**
     * Only positive TCP readings are counted.
     */
    private int tcpSampleCount_;
    private long tcpTotal_;
    private long tcpMin_ = Long.MAX_VALUE;
    private long tcpMax_ = Long.MIN_VALUE;

    /**
     * Per-period TS download timings in ms, filled by onTsDownload and cleared by reset.
     */
    private int tsDownloadCount_;
    private long tsDownloadTotal_;
    private long tsDownloadMin_ = Long.MAX_VALUE;
    private long tsDownloadMax_ = Long.MIN_VALUE;

    // 总计（整个会话结束时上报）
    private int totalStallCount_;
    private long totalStallDurationMs_;
    /**
     * Session total that reset does not touch.
     */
    private long totalBytes_; // 总下载流量(byte)
    private int onWaitingCount_;
    private int onPlayingCount_;
    private int onTimeUpdateCount_;
    /**
     * Reported by SyncInfo as "currentTime".
     */
    private long lastOnTimeUpdateDuration_; // corresponding duration from last OnTimeUpdate
    /**
     * Counts only TS responses whose httpCode is non-negative.
     */
    private int tsTotalCount_; // TS段总下载数
    private int tsSlowCount_; // TS段慢请求数
    /**
     * Keyed by code, negative codes included; Destroy and SyncInfo report the number of distinct
     * codes, and SyncInfo also lists the count for each code.
     */
    private final Map<Integer, Integer> tsHttpErrorMap_ = new HashMap<>(); // httpCode -> 次数

    // TS段断档跟踪：最多 10 个索引的滑动窗口
    private static class TsSegmentTracker {
        /**
         * At most this many indices stay in the window, and the oldest are evicted first.
         */
        private static final int WINDOW_MAX = 10;
        /**
         * Insertion order makes the first entry the oldest; true marks a downloaded index, false a
         * skipped index still waiting.
         */
        private final LinkedHashMap<Integer, Boolean> window_ = new LinkedHashMap<>();
        /**
         * -1 until the first matched segment.
         */
        private int maxIndex_ = -1; // 当前窗口中最大的 TS 索引
        /**
         * Number of placeholders that were evicted while still false.
         */
        private int discontinuityCount_;

        /**
         * A skipped index gets a false placeholder and turns true if it arrives later. Example:
         * with max 5, index 8 adds 6 and 7 as false and 8 as true. If 7 then arrives it becomes
         * true; if 6 is still false when evicted, it counts as one discontinuity. An index below
         * the max that is not in the window is appended at the tail, so it is evicted after newer
         * entries.
         */
        void onSegmentDownloaded(String url) {
            TsSegmentInfo info = TsSegmentInfo.parse(url);
            if (!info.matched()) return;

            // The value parsed as playDurationMs is cast to int and used as the segment index.
            int index = (int) info.playDurationMs();
            // The first matched segment seeds the max, so no placeholders are made for indices
            // before it.
            if (maxIndex_ < 0) {
                maxIndex_ = index;
            }
            if (index > maxIndex_) {
                // A large jump creates many placeholders at once, and most are evicted at once.
                // Example: a window holding only 5 receives 30. That gives 6..29 as false plus 30,
                // 26 entries in all; 16 are evicted (5 through 20), and 6..20 add 15
                // discontinuities.
                for (int i = maxIndex_ + 1; i < index; i++) {
                    if (!window_.containsKey(i)) {
                        window_.put(i, false);
                    }
                }
                maxIndex_ = index;
            }
            // put on an existing key changes its value but keeps its position in a LinkedHashMap.
            window_.put(index, true);
            while (window_.size() > WINDOW_MAX) {
                Map.Entry<Integer, Boolean> entry = window_.entrySet().iterator().next();
                int oldIndex = entry.getKey();
                boolean downloaded = entry.getValue();
                window_.remove(oldIndex);
                if (!downloaded) {
                    discontinuityCount_++;
                    Logger.logE(Logger.insertLocation("PlayerStater$TsSegmentTracker.onSegmentDownloaded:717",new Object[]{"ts lost: index=" + oldIndex}));
                }
            }
        }

        /**
         * Cumulative for the session, never reset.
         */
        int getDiscontinuityCount() {
            return discontinuityCount_;
        }
    }

    private final TsSegmentTracker tsSegmentTracker_ = new TsSegmentTracker();
    /**
     * Same layout as tsHttpErrorMap_, for playlist requests.
     */
    private final Map<Integer, Integer> m3u8HttpErrorMap_ = new HashMap<>(); // httpCode -> 次数
    private int m3u8TotalCount_;
    private int m3u8SlowCount_;



    /**
     * Starts true; OnError clears it and OnEof sets it again. Destroy logs it under a key that
     * includes the player type.
     */
    private boolean isClosedNormally_ = true;

    private float dropFpsMin_ = Float.MAX_VALUE;
    private float dropFpsMax_ = Float.MIN_VALUE;
    private float dropFpsTotal_;
    private int dropFpsSampleCount_;
    /**
     * Latest fps reading; report logs it and reset zeroes it.
     */
    private float fps_;
    private float drop_;
    /**
     * Counts poll ticks with a positive drop rate, not dropped frames.
     */
    private int dropTotalCount_; // 总丢帧次数
    private int internalErrorCount_; // 内部错误总次数
    /**
     * -1 until the estimator's change callback supplies a rate.
     */
    private int estimatedVideoFrameRate_ = -1; // 推算的帧率
    /**
     * Fed the rounded-up fps of each sample; its callback sets estimatedVideoFrameRate_.
     */
    private final FrameRateEstimator frameRateEstimator_ = new FrameRateEstimator();
    private int fpsTotalSampleCount_; // 帧率总采样次数
    /**
     * Counted on each poll whose fps is more than 3 below getFrameRate.
     */
    private int fpsBelowFrameRateCount_; // 实测帧率低于实际帧率 3fps 以上的总次数

    private AbstractPlayer.InternalEventListener internalListener_;
    private BaseVideoView.OnStateChangeListener stateListener_;

    // ===== 轮询 Runnable =====

    private final Runnable pollRunnable_ = new Runnable() {
        @Override
        public void run() {
            // Returning here without posting again stops the loop.
            if (!isCounting_) return;

            // --- FPS ---
            float fpsVal = norvoViaView_.getVideoFps();
            // A reading of -1 means no value and is skipped entirely.
            if (fpsVal != -1) {
                fps_ = fpsVal;
                fpsSampleCount_++;
                fpsTotalSampleCount_++;
                fpsTotal_ += fps_;
                if (fps_ < fpsMin_) fpsMin_ = fps_;
                if (fps_ > fpsMax_) fpsMax_ = fps_;

                // Rounds up before feeding the estimator, so 24.2 becomes 25.
                int avgFps = (int) Math.ceil(fps_);
                frameRateEstimator_.addSample(avgFps);

                float frameRate = getFrameRate();
                // Example: with a frame rate of 25, 21.5 counts because it is below 22, and 22.5
                // does not. The check is skipped while getFrameRate is -1.
                if (frameRate > 0 && fps_ < frameRate - 3) {
                    fpsBelowFrameRateCount_++;
                    Logger.logE(Logger.insertLocation("PlayerStater$5.run:374",new Object[]{"fps:" + fps_ + " < " + frameRate}));
                }

            }

            // --- TCP ---
            long tcpVal = norvoViaView_.getTcpSpeed();
            // Zero or negative readings are skipped.
            if (tcpVal > 0) {
                tcpSampleCount_++;
                tcpTotal_ += tcpVal;
                if (tcpVal < tcpMin_) tcpMin_ = tcpVal;
                if (tcpVal > tcpMax_) tcpMax_ = tcpVal;
            }

            // --- 丢帧（累加） ---
            float dropVal = norvoViaView_.getDropFrameRate();
            // Only positive drop rates are sampled.
            if (dropVal > 0) {
                drop_ = dropVal;
                dropFpsSampleCount_++;
                dropTotalCount_++;
                dropFpsTotal_ += dropVal;
                if (dropVal < dropFpsMin_) dropFpsMin_ = dropVal;
                if (dropVal > dropFpsMax_) dropFpsMax_ = dropVal;
            }


            // Reports are checked at poll cadence, so a period closes on the first tick at least
            // 3000 ms after the last report. The delay counts from the end of this run.
            checkReport();
            handler_.postDelayed(this, POLL_MS);
        }
    };

    // ===== 构造 =====

    public PlayerStater(PlayerSource dataSource, int playerType, NorvoViaView player, VPlayerConfig config) {
        // The inner Player shares the view, so its playback and this object's polling observe the
        // same player.
        inner_ = new Player(dataSource, playerType, player);
        norvoViaView_ = player;
        startTimeMs_ = System.currentTimeMillis();
        playerType_ = playerType;
        slowRequestThreshold_ = config.slowRequestThreshold;

        // Bound to the main looper, so the poll runs on the main thread.
        handler_ = new Handler(Looper.getMainLooper());
        // The first report period counts from construction.
        lastReportTime_ = System.currentTimeMillis();

        frameRateEstimator_.setOnFrameRateChangedListener((newFrameRate, rawAverageFrameRate) -> {
            estimatedVideoFrameRate_ = newFrameRate;
            Logger.logI(Logger.insertLocation("PlayerStater$1.onFrameRateChanged:127",new Object[]{"estimatedVideoFrameRate: " + newFrameRate + " rawFps:" + rawAverageFrameRate}));
            Logger.logSI("frame_rate_est", newFrameRate);
        });

        internalListener_ = new AbstractPlayer.InternalEventListener() {
            @Override
            public void onHttpSegment(long costTime, long byteSize, int httpCode, String url) {
                // A null URL is ignored. The query is stripped before the suffix test, so a URL
                // ending in ".ts?k=v" still counts as TS.
                if (url == null) return;
                int qIdx = url.indexOf('?');
                String path = qIdx >= 0 ? url.substring(0, qIdx) : url;
                boolean isTs = path.endsWith(".ts");
                boolean isM3u8 = path.endsWith(".m3u8");
                if (!isTs && !isM3u8) return;

                if (isTs) {
                    // A negative code is not a download, but it is still checked for slowness and
                    // recorded as an error below.
                    if (httpCode >= 0) {
                        onTsDownload(byteSize, costTime, httpCode);
                        tsTotalCount_++;
                        tsSegmentTracker_.onSegmentDownloaded(url);
                    }
                    // 慢请求：无论成功失败
                    if (costTime > slowRequestThreshold_) {
                        tsSlowCount_++;
                        Logger.logE(Logger.insertLocation("PlayerStater$2.onHttpSegment:153",new Object[]{"slow ts: url=" + url + " duration=" + costTime + "ms bytes=" + byteSize + " httpCode=" + httpCode}));
                    }
                    // HTTP 错误码
                    if (httpCode >= 400 || httpCode < 0) {
                        Integer count = tsHttpErrorMap_.get(httpCode);
                        tsHttpErrorMap_.put(httpCode, (count != null ? count : 0) + 1);
                        Logger.logE(Logger.insertLocation("PlayerStater$2.onHttpSegment:161",new Object[]{"download ts error: url=" + url + " duration=" + costTime + "ms bytes=" + byteSize + " httpCode=" + httpCode}));
                    }
                } else {
                    // Playlist requests only add to counts; they do not feed the per-period
                    // timings or totalBytes_.
                    if (httpCode >= 0) {
                        m3u8TotalCount_++;
                    }
                    if (costTime > slowRequestThreshold_) {
                        m3u8SlowCount_++;
                        Logger.logE(Logger.insertLocation("PlayerStater$2.onHttpSegment:172",new Object[]{"slow m3u8: url=" + url + " duration=" + costTime + "ms bytes=" + byteSize + " httpCode=" + httpCode}));
                    }
                    if (httpCode >= 400 || httpCode < 0) {
                        Integer count = m3u8HttpErrorMap_.get(httpCode);
                        m3u8HttpErrorMap_.put(httpCode, (count != null ? count : 0) + 1);
                        Logger.logE(Logger.insertLocation("PlayerStater$2.onHttpSegment:180",new Object[]{"download m3u8 error: url=" + url + " duration=" + costTime + "ms bytes=" + byteSize + " httpCode=" + httpCode}));
                    }
                }
            }

            @Override
            public void onInternalError(String source, String errorString) {
                internalErrorCount_++;
                Logger.logE(Logger.insertLocation("PlayerStater$2.onInternalError:191",new Object[]{"source:" + source, "description:", errorString}));
            }
        };
        player.addInternalEventListener(internalListener_);


        stateListener_ = new BaseVideoView.OnStateChangeListener() {
            @Override
            public void onPlayerStateChanged(int playerState) {
            }

            @Override
            public void onPlayStateChanged(int playState) {
                // State 3 starts the poll, and a repeat is a no-op. States 6 and 7 bracket
                // buffering without stopping the poll. Any other state stops it. Example: 1200 ms
                // between 6 and 7 adds one stall and 1200 ms to both windows and to the period and
                // session totals.
                if (playState == 3) {
                    // 播放中
                    startCounting();
                } else if (playState == 6) {
                    // 开始缓冲
                    if (bufferingStartElapsed_ == 0) {
                        bufferingStartElapsed_ = SystemClock.elapsedRealtime();
                    }
                } else if (playState == 7) {
                    // 缓冲结束，记一次卡顿
                    if (bufferingStartElapsed_ > 0) {
                        long stallDuration = SystemClock.elapsedRealtime() - bufferingStartElapsed_;
                        stallCount_++;
                        totalStallCount_++;
                        windowStallDurationMs_ += stallDuration;
                        totalStallDurationMs_ += stallDuration;
                        stallCountWindow_.feed(1);
                        stallDurationWindow_.feed(stallDuration);
                        // Clearing the start time lets the next buffering start be recorded.
                        bufferingStartElapsed_ = 0;
                    }
                } else {
                    stopCounting();
                }
            }
        };
        player.addOnStateChangeListener(stateListener_);

        // Each inner event updates this object's counters first and then goes to externalListener_
        // when one is set.
        inner_.AddEventListener(new IPlayer.NorvoViaEventListener() {
            @Override
            public void OnCanPlayThrough() {
                if (externalListener_ != null) externalListener_.OnCanPlayThrough();
            }

            @Override
            public void OnEof() {
                isClosedNormally_ = true;
                Logger.logI(Logger.insertLocation("PlayerStater$4.OnEof:256",new Object[]{"closeNormal=true"}));
                if (externalListener_ != null) externalListener_.OnEof();
            }

            @Override
            public void OnError(int what, String message) {
                isClosedNormally_ = false;
                if (externalListener_ != null) externalListener_.OnError(what, message);
            }

            @Override
            public void OnPause() {
                if (externalListener_ != null) externalListener_.OnPause();
            }

            @Override
            public void OnPlay() {
                if (externalListener_ != null) externalListener_.OnPlay();
            }

            @Override
            public void OnPlayError(PlayerSource dataSource, int playerType) {
                if (externalListener_ != null) externalListener_.OnPlayError(dataSource, playerType);
            }

            @Override
            public void OnPlaying() {
                onPlayingCount_++;
                // Only the first OnPlaying records first-frame data.
                onFirstFrame();
                if (externalListener_ != null) externalListener_.OnPlaying();
            }

            @Override
            public void OnTimeUpdate(long duration) {
                onTimeUpdateCount_++;
                lastOnTimeUpdateDuration_ = duration;
                if (externalListener_ != null) externalListener_.OnTimeUpdate(duration);
            }

            @Override
            public void OnWaiting() {
                onWaitingCount_++;
                if (externalListener_ != null) externalListener_.OnWaiting();
            }
        });
    }

    // ===== IPlayer 交互方法（委托内部 Player）=====

    @Override
    public void AddEventListener(IPlayer.NorvoViaEventListener listener) {
        // Only one listener is held, so adding another replaces the previous one.
        this.externalListener_ = listener;
    }

    @Override
    public void RemoveEventListener(IPlayer.NorvoViaEventListener listener) {
        // Clears whichever listener is set, whatever the argument.
        this.externalListener_ = null;
    }

    @Override
    public void SendEvent(IPlayer.PlayerEvent ev, JSONObject param) {
        inner_.SendEvent(ev, param);
    }

    @Override
    public PlayerSource getCurrentSource() {
        return inner_.getCurrentSource();
    }

    @Override
    public boolean Play(List<PlayerSource> dataSources) {
        return inner_.Play(dataSources);
    }

    @Override
    public void Pause() {
        inner_.Pause();
    }

    @Override
    public void Resume() {
        inner_.Resume();
    }

    @Override
    public void Seek(long time) {
        inner_.Seek(time);
    }


    @Override
    public void Destroy() {
        // Stopping the poll first ensures no periodic report runs after the final totals are
        // logged.
        stopCounting();

        Logger.logSI("total_stall", totalStallDurationMs_);
        Logger.logSI("stall_count", totalStallCount_);
        Logger.logSI("ts_discontinuity", tsSegmentTracker_.getDiscontinuityCount());
        Logger.logSI("drop_count", dropTotalCount_);
        Logger.logSI("m3u8_count", m3u8TotalCount_);
        Logger.logSI("m3u8_slow", m3u8SlowCount_);
        Logger.logSI("internal_error", internalErrorCount_);
        Logger.logSI("fps_count", fpsTotalSampleCount_);
        Logger.logSI("fps_low", fpsBelowFrameRateCount_);
        Logger.logSI("on_waiting", onWaitingCount_);
        Logger.logSI("ts_http_error", tsHttpErrorMap_.size());
        Logger.logSI("m3u8_http_error", m3u8HttpErrorMap_.size());
        Logger.logSI("player_" + playerType_ + "close_normal", isClosedNormally_ ? 1 : 0);

        // The view's listeners are detached before the inner player is destroyed, so later view
        // callbacks no longer update this object. Nulling the fields makes a repeated call skip
        // the removal.
        if (norvoViaView_ != null && stateListener_ != null) {
            norvoViaView_.removeOnStateChangeListener(stateListener_);
            stateListener_ = null;
        }
        if (norvoViaView_ != null && internalListener_ != null) {
            norvoViaView_.removeInternalEventListener(internalListener_);
            internalListener_ = null;
        }

        inner_.Destroy();
    }

    @Override
    public BufferRange GetBuffered() {
        return inner_.GetBuffered();
    }

    @Override
    public long GetCurrentTime() {
        return inner_.GetCurrentTime();
    }

    @Override
    public long GetDuration() {
        return inner_.GetDuration();
    }

    @Override
    public int GetHeight() {
        return inner_.GetHeight();
    }

    @Override
    public float GetSpeed() {
        return inner_.GetSpeed();
    }

    @Override
    public float GetVolume() {
        return inner_.GetVolume();
    }

    @Override
    public int GetWidth() {
        return inner_.GetWidth();
    }

    @Override
    public boolean IsLoop() {
        return inner_.IsLoop();
    }

    @Override
    public boolean IsMuted() {
        return inner_.IsMuted();
    }

    @Override
    public boolean IsPaused() {
        return inner_.IsPaused();
    }

    @Override
    public void SetLoop(boolean loop) {
        inner_.SetLoop(loop);
    }

    @Override
    public void SetMuted(boolean muted) {
        inner_.SetMuted(muted);
    }

    @Override
    public void SetSpeed(float value) {
        inner_.SetSpeed(value);
    }

    @Override
    public void SetVolume(float value) {
        inner_.SetVolume(value);
    }



    // ===== SyncInfo（当前快照，不重置计数器）=====

    @Override
    public JSONObject SyncInfo() {
        // Reports session totals without clearing anything. An exception from put is swallowed,
        // and whatever fields were already added are returned.
        JSONObject jsonObject = new JSONObject();
        // Milliseconds since construction.
        long time = System.currentTimeMillis() - startTimeMs_;
        try {
            jsonObject.put("type", playerType_);
            jsonObject.put("time", time);
            jsonObject.put("stalledTime", totalStallDurationMs_);
            jsonObject.put("stallCount", totalStallCount_);
            jsonObject.put("tsCount", tsTotalCount_);
            jsonObject.put("tsSlow", tsSlowCount_);
            jsonObject.put("tsDiscontinuity", tsSegmentTracker_.getDiscontinuityCount());
            jsonObject.put("totalBytes", totalBytes_);
            jsonObject.put("dropCount", dropTotalCount_);
            jsonObject.put("tsError", tsHttpErrorMap_.size());
            jsonObject.put("m3u8Count", m3u8TotalCount_);
            jsonObject.put("m3u8Slow", m3u8SlowCount_);
            jsonObject.put("m3u8Error", m3u8HttpErrorMap_.size());
            jsonObject.put("internalError", internalErrorCount_);
            jsonObject.put("fpsCount", fpsTotalSampleCount_);
            jsonObject.put("fpsLow", fpsBelowFrameRateCount_);
            jsonObject.put("currentTime", lastOnTimeUpdateDuration_);
            jsonObject.put("onTimeUpdate", onTimeUpdateCount_);
            jsonObject.put("onWaitting", onWaitingCount_);
            jsonObject.put("onPlay", onPlayingCount_);
            jsonObject.put("closeNormal", isClosedNormally_);

            // Per-code maps are added only when non-empty, with the codes as string keys, e.g.
            // {"404":2,"-1":1}.
            if (!tsHttpErrorMap_.isEmpty()) {
                JSONObject tsHttpError = new JSONObject();
                for (Map.Entry<Integer, Integer> entry : tsHttpErrorMap_.entrySet()) {
                    tsHttpError.put(String.valueOf(entry.getKey()), entry.getValue());
                }
                jsonObject.put("tsHttpError", tsHttpError);
            }
            if (!m3u8HttpErrorMap_.isEmpty()) {
                JSONObject m3u8HttpError = new JSONObject();
                for (Map.Entry<Integer, Integer> entry : m3u8HttpErrorMap_.entrySet()) {
                    m3u8HttpError.put(String.valueOf(entry.getKey()), entry.getValue());
                }
                jsonObject.put("m3u8HttpError", m3u8HttpError);
            }

        } catch (Exception ignored) {
        }
        return jsonObject;
    }

    // ===== 统计相关 =====

    private void startCounting() {
        // The guard stops a second post that would run two poll loops at once.
        if (isCounting_) return;
        isCounting_ = true;
        // post, not postDelayed, so the first sample is taken right away.
        handler_.post(pollRunnable_);
    }

    private void stopCounting() {
        isCounting_ = false;
        // Removes a pending run; the flag stops any run that is already executing from
        // rescheduling.
        handler_.removeCallbacks(pollRunnable_);
    }

    private void checkReport() {
        long now = System.currentTimeMillis();
        // A fixed 3000 ms period measured on the wall clock.
        if (now - lastReportTime_ >= WINDOW_MS) {
            report(now);
            reset(now);
        }
        // Each tick feeds zero so the window can advance without a stall; a true return triggers
        // logging of the window's report value.
        if (stallCountWindow_.feed(0)) {
            Logger.logSI("stall_count", stallCountWindow_.getReportValue());
        }
        if (stallDurationWindow_.feed(0)) {
            Logger.logSI("stall_duration", stallDurationWindow_.getReportValue());
            Logger.logSI("stall_win_ms", stallDurationWindow_.getReportWindowMs());
        }

    }

    /**
     * Logs the latest fps snapshot, a stall line only if stalls happened this period, and one line
     * of avg/min/max for each metric that had samples. Example: fps samples 24, 25 and 26 log
     * avg=25.0 min=24.0 max=26.0.
     */
    private void report(long now) {
        // FPS
        Logger.logSI("fps", fps_);
        // 丢帧率
        Logger.logSI("drop", drop_);

        // 卡顿 + fps/tcp/ts/drop
        boolean hasFps = fpsSampleCount_ > 0;
        boolean hasTcp = tcpSampleCount_ > 0;
        boolean hasTs = tsDownloadCount_ > 0;
        boolean hasDrop = dropFpsSampleCount_ > 0;

        if (stallCount_ > 0) {
            Logger.logE(Logger.insertLocation("PlayerStater.report:440",new Object[]{"stall count=" + stallCount_, "window=" + windowStallDurationMs_ + "ms", "total=" + totalStallDurationMs_ + "ms"}));
        }

        if (hasFps || hasTcp || hasTs || hasDrop) {
            StringBuilder sb = new StringBuilder();
            if (hasFps) {
                // Every average is computed only under its has* flag, so its count is at least
                // one.
                float fpsAvg = fpsTotal_ / fpsSampleCount_;
                sb.append("fps(avg=").append(String.format("%.1f", fpsAvg))
                        .append(" min=").append(String.format("%.1f", fpsMin_))
                        .append(" max=").append(String.format("%.1f", fpsMax_))
                        .append(") ");
            }
            if (hasTcp) {
                // Integer division truncates: a 2500 total over 3 samples gives 833.
                long tcpAvg = tcpTotal_ / tcpSampleCount_;
                sb.append("tcp(avg=").append(tcpAvg).append("Kbps")
                        .append(" min=").append(tcpMin_).append("Kbps")
                        .append(" max=").append(tcpMax_).append("Kbps")
                        .append(") ");
            }
            if (hasTs) {
                long tsAvg = tsDownloadTotal_ / tsDownloadCount_;
                sb.append("ts(avg=").append(tsAvg).append("ms")
                        .append(" min=").append(tsDownloadMin_).append("ms")
                        .append(" max=").append(tsDownloadMax_).append("ms")
                        .append(" count=").append(tsDownloadCount_)
                        .append(") ");
            }
            if (hasDrop) {
                float dropAvg = dropFpsTotal_ / dropFpsSampleCount_;
                sb.append("drop(avg=").append(String.format("%.2f", dropAvg))
                        .append("% min=").append(String.format("%.2f", dropFpsMin_))
                        .append("% max=").append(String.format("%.2f", dropFpsMax_))
                        .append("%) ");
            }
            Logger.logAI(Logger.insertLocation("PlayerStater.report:472",new Object[]{sb.toString()}));
        }


    }

    /**
     * Clears only the per-period fields; session totals, error maps and the TS tracker keep
     * accumulating.
     */
    private void reset(long now) {
        // 卡顿
        stallCount_ = 0;
        windowStallDurationMs_ = 0;
        // FPS
        fpsSampleCount_ = 0;
        fpsTotal_ = 0;
        fpsMin_ = Float.MAX_VALUE;
        fpsMax_ = Float.MIN_VALUE;
        // TCP
        tcpSampleCount_ = 0;
        tcpTotal_ = 0;
        tcpMin_ = Long.MAX_VALUE;
        tcpMax_ = Long.MIN_VALUE;
        // TS 下载
        tsDownloadCount_ = 0;
        tsDownloadTotal_ = 0;
        tsDownloadMin_ = Long.MAX_VALUE;
        tsDownloadMax_ = Long.MIN_VALUE;
        // 丢帧统计
        dropFpsSampleCount_ = 0;
        dropFpsTotal_ = 0;
        dropFpsMin_ = Float.MAX_VALUE;
        dropFpsMax_ = Float.MIN_VALUE;
        // 其他
        lastReportTime_ = now;
        // Zeroed, so the next report logs 0 if no fps reading arrives before it.
        fps_ = 0;
        drop_ = 0;
    }

    private void onFirstFrame() {
        if (firstFrameRecorded_) return;
        firstFrameRecorded_ = true;
        // Wall-clock time from construction to the first OnPlaying.
        long firstFrameTime = System.currentTimeMillis() - startTimeMs_;
        // Read once; a frame rate that changes later is not picked up here.
        videoFrameRate_ = norvoViaView_.getVideoFrameRate();
        Logger.logSI("first_frame_time", firstFrameTime);
        Logger.logSI("frame_rate", videoFrameRate_);
        Logger.logI(Logger.insertLocation("PlayerStater.onFirstFrame:315",new Object[]{"firstFrameTime:" + firstFrameTime + " frameRate:" + videoFrameRate_ + " width:" + norvoViaView_.getWidth() + " height:" + norvoViaView_.getHeight()}));

    }

    /**
     * Called only for TS responses with a non-negative code. Adds to the period timings and
     * session bytes and logs each download.
     */
    private void onTsDownload(long byteSize, long costTime, long httpCode) {
        tsDownloadCount_++;
        tsDownloadTotal_ += costTime;
        totalBytes_ += byteSize;
        if (costTime < tsDownloadMin_) tsDownloadMin_ = costTime;
        if (costTime > tsDownloadMax_) tsDownloadMax_ = costTime;
        Logger.logSI("ts_time", costTime);
        Logger.logSI("ts_byte", byteSize);
        // One counter per status code, e.g. the key "ts_200".
        Logger.logSI("ts_" + httpCode, 1);
    }

    /**
     * Precedence is the container frame rate, then the estimate, else -1. If the view gave -1 at
     * first frame, the estimate is used.
     */
    private float getFrameRate() {
        if (videoFrameRate_ != -1) {
            return videoFrameRate_;
        }

        if (estimatedVideoFrameRate_ != -1) {
            return estimatedVideoFrameRate_;
        }

        return -1;
    }

    /**
     * Returns -1 before the first frame.
     */
    public float getVideoFrameRate() {
        return videoFrameRate_;
    }

}
