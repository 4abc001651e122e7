/*
 * Immutable settings made through Builder. Each property copies the builder's value once, so later
 * builder changes never reach a config that is already built. Every source starts off and is
 * switched on by a builder method, and the method that takes an id stores it as well. The postback
 * flags, debug and postbackSuffix have no builder method and keep their defaults.
 */
package unnamed

/** Which attribution sources ChannelManager races, and how long it waits for them. */
class AttributionConfig private constructor(builder: Builder) {
    val kochavaId: String? = builder.kochavaId
    val enableKochava: Boolean = builder.enableKochava
    val enableInstallReferrer: Boolean = builder.enableInstallReferrer
    val enableVidmatePostbackLightsail: Boolean = builder.enableVidmatePostbackLightsail
    val enableVidmatePostbackMaster: Boolean = builder.enableVidmatePostbackMaster
    val timeout: Long = builder.timeout
    val debug: Boolean = builder.debug
    val postbackSuffix: String = builder.postbackSuffix

    class Builder {
        internal var kochavaId: String? = null
        internal var enableKochava = false
        internal var enableInstallReferrer = false
        internal var enableVidmatePostbackLightsail = false
        internal var enableVidmatePostbackMaster = false
        // ChannelManager.TIME_OUT
        internal var timeout = 40 * 1000L
        internal var debug = false
        internal var postbackSuffix = ""

        fun enableInstallReferrer() = apply { enableInstallReferrer = true }

        /**
         * The source is switched on and its id recorded in one call, so an enabled source always
         * has an id.
         */
        fun enableKochava(kochavaId: String) = apply {
            this.kochavaId = kochavaId
            enableKochava = true
        }

        /**
         * In the same unit as the 40 * 1000 default; there is no range check, so zero or a
         * negative value is kept as given.
         */
        fun setTimeout(timeout: Long) = apply { this.timeout = timeout }

        fun build() = AttributionConfig(this)
    }
}
