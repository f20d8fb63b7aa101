/*
 * View model of the home pages.
 */
package com.norvovia.viewmodel

import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel()
