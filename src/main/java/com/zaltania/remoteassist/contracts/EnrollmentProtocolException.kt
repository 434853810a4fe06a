package com.zaltania.remoteassist.contracts

/** Protocol failure during enrollment. */
class EnrollmentProtocolException(message: String, cause: Throwable? = null) :
    IllegalStateException(message, cause)
