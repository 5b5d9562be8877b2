package com.obdevik.promotion

/**
 * Constant names are sent as "device_type", so they stay lowercase.
 */
enum class DeviceType {
    android,
    unknown,
}
