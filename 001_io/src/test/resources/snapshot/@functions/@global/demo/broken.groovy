/*
description = "Always fails"
logLevel = "INFO"
arguments = []
*/
throw new IllegalStateException('broken on purpose')
