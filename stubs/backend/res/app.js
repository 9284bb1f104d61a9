function showPrice(p) { return '￥ ' + p.toFixed(2); }
