/*
description = "Premium: the rate of the context times the amount"
logLevel = "INFO"
[[arguments]]
name = "ctx"
type = "OBJECT"
[[arguments]]
name = "amount"
type = "BIG_DECIMAL"
*/
log.info('premium of {}', amount)
return oblevik.getNumber('demo.rate', ctx) * amount
