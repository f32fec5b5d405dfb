package tw.org.pribeno.nclibrary.fragments

/**
 * Pass this as onDismiss when nothing should happen on dismiss.
 */
val NoOpDismiss = {/* this function literal intend to be noop */}
