package com.zaltania.remoteassist.contracts

/** A request refused by the in-memory PoC enrollment server. */
class PocApiException(message: String) : IllegalStateException(message)
