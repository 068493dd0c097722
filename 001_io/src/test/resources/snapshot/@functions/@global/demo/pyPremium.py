##
# categories = ["tariff"]
# description = "Premium in Python: the rate of the context times the amount, rounded"
# logLevel = "INFO"
# [[arguments]]
# name = "ctx"
# type = "OBJECT"
# [[arguments]]
# name = "amount"
# type = "INTEGER"
##
log.info('python premium of {}', amount)
return math.round(oblevik.getNumber('demo.rate', ctx) * amount, 2)
