package com.jalrador.sdk2.inquiry.tracking.model

/**
 * What a tapped step button does; written as the constant's name.
 */
enum class UiStepButtonType {
  SUBMIT, CANCEL, BACK
}
