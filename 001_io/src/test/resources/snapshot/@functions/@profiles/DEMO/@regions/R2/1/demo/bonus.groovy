/*
description = "Bonus of region R2, version 1"
[[arguments]]
name = "ctx"
type = "OBJECT"
*/
return 'bonus v1'
