/*
 * The three states a Resource reports for an API call.
 */
package com.ralleren.ivo.utils

enum class Status {
    SUCCESS,
    ERROR,
    LOADING
}
