/*
description = "The line of demo.describe, made in JavaScript"
[[arguments]]
name = "ctx"
type = "OBJECT"
[[arguments]]
name = "name"
type = "STRING"
[[arguments]]
name = "amount"
type = "BIG_DECIMAL"
*/
var car = domain.get('DEMO', '/products[CAR]');
return str.capitalizeFirst(name) + ' ' + math.round(amount, 1) + ' ' + date.getYear(date.parse('2024-03-01')) + ' ' + util.toUpperCase(car.name()) + ' ' + type.getInteger('7') + ' ' + oblevik.getInteger('demo.tariff', ctx);
