package app.analysis

// The app's log repository under the name AdmobNativeAd uses
typealias AnalysisManager = AnalysisRepository
