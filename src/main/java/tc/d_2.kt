package tc

/**
 * Joins both parent contracts under one result type R.
 */
interface d_2<R> : a_2<R>, bc.b_2<R>
