package tracking

// The disconnect overview builder, under the name the SDK's analysis uses
typealias DisconnectReporter = app.tracking.JsonEventBuilder
