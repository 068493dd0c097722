/*
description = "The rate of the context times x, rounded to 2 decimals"
[[arguments]]
name = "ctx"
type = "OBJECT"
[[arguments]]
name = "x"
type = "BIG_DECIMAL"
*/
return Math.round(oblevik.getNumber('demo.rate', ctx) * x * 100) / 100;
