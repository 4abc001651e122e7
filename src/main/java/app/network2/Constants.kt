package app.network2

object Constants {

    /**
     * Mutable and global; defaults to null until something assigns it.
     */
    var name: String? = null

}
