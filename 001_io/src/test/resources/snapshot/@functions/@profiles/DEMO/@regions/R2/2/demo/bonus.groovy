/*
description = "Bonus of region R2, version 2"
[[arguments]]
name = "ctx"
type = "OBJECT"
*/
return 'bonus v2'
