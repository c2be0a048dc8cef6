package com.zalraria.model;

/**
 * 优惠项目（列表行尚未绑定任何字段）
 */
public class Discount {
}
