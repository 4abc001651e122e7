package app.tracking

// the message of the vps id stage, under the name VpsIdReporter uses
typealias VpsLogEvent = LogOverviewV
