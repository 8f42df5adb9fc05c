package com.ralleren.ivo.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ralleren.ivo.data.api.ApiHelper

/**
 * Makes the DetectorViewModel with the ApiHelper it calls the back office through.
 */
class DetectorViewModelFactory(private val apiHelper: ApiHelper) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = DetectorViewModel(apiHelper) as T
}
