##
# categories = []
# description = "The names of the engine's Python globals that the function sees, in order"
# [[arguments]]
# name = "ctx"
# type = "OBJECT"
##
names = ['oblevik', 'hyperon', 'str', 'util', 'math', 'date', 'type', 'domain', 'log']
return [n for n in names if globals().get(n) is not None]
