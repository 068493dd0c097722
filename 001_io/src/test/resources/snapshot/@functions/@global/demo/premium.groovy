/*
description = "Premium: the rate of the context times the amount"
[[arguments]]
name = "ctx"
type = "OBJECT"
[[arguments]]
name = "amount"
type = "BIG_DECIMAL"
*/
log.info('premium of {}', amount)
return oblevik.getNumber('demo.rate', ctx) * amount
