package xyz.elriren.siths.option

// Each constant is sent as the Redis keyword of the same name
public enum class ComparisonCondition { GT, LT }
public enum class ExistenceCondition { NX, XX }
public enum class ExpirationCondition { NX, XX, GT, LT }
public enum class ListEnd { LEFT, RIGHT }
public enum class RelativePosition { BEFORE, AFTER }
public enum class SyncMode { SYNC, ASYNC }

public data class Limit(val offset: Int, val count: Int)
