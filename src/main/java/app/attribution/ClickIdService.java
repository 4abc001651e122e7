package app.attribution;

import com.miderex.attribution.ClickIdInfo;
import kotlin.coroutines.Continuation;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Interface for fetching click id information.
 */
public interface ClickIdService {
  /**
   * Fetches the click id information from the given [endpoint].
   *
   * @param endpoint The URL of the endpoint
   * @param gaid The GAID query value
   * @param tag The tag query value
   * @return The click id information.
   */
  @GET
  Object fetchClickId(@Url String endpoint, @Query("gaid") String gaid, @Query("tag") String tag,
      Continuation<? super ClickIdInfo> completion);
}
