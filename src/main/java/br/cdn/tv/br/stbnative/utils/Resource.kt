package br.cdn.tv.br.stbnative.utils

/**
 * Result of a service call: the status, the data when there is any, and a user-facing message.
 */
data class Resource<out T>(val status: Status, val data: T? = null, val message: String? = null) {
    companion object {
        fun <T> success(data: T?): Resource<T> = Resource(Status.SUCCESS, data, null)

        /**
         * An error can still carry data; callers must check status, not whether data is null.
         */
        fun <T> error(msg: String, data: T?): Resource<T> = Resource(Status.ERROR, data, msg)
    }
}
