package res

// The app's declare-styleable arrays and indices.
typealias StyleableAttrs = com.free.vpn.mango.proxy.unblock.R.styleable
