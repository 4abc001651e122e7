package app.lock

/** The lock the shared repositories take while creating their single instance. */
class InstanceLock
