package app.common

// The view ids of the app's layouts.
typealias ViewIds = com.free.vpn.mango.proxy.unblock.R.id
