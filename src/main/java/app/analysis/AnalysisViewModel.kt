/*
 * Creates an application-scoped view model that keeps the Application context for the view model's
 * lifetime.
 */
package app.analysis

import android.app.Application
import androidx.lifecycle.AndroidViewModel as ApplicationViewModel

class AnalysisViewModel(application: Application, analysisRepository: AnalysisRepository) :
    ApplicationViewModel(application) {

}
