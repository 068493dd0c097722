##
# categories = []
# description = "A Python syntax error"
# [[arguments]]
# name = "ctx"
# type = "OBJECT"
##
return (1 +
