package carrier.config

typealias Memory = DeviceStore

val deviceStore: DeviceStore
    get() = DeviceStore.getInstance()
