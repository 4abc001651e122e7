package api2

import bf.f_2
import bf.y_2
import com.miderex.sdk.analysis.model.LogConfig
import ze.t_2

interface LogConfigService {
    @f_2
    suspend fun getLogConfig(@y_2 id: String): LogConfig

    @f_2
    suspend fun sendLog(@y_2 id: String, @bf.t_2("t") time: Long, @bf.t_2("block") block: String): t_2<Unit>
}
