package tracking

// The traffic log holder, under the name the SDK's analysis uses
typealias ProxyState = app.tracking.TrafficLogHolder
