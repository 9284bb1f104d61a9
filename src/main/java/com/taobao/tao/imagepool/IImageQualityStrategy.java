package com.taobao.tao.imagepool;

/**
 * 图片池的图片质量策略, 由应用交给 ImagePool.setImageQualityStrategy
 */
public interface IImageQualityStrategy {
}
