package com.lorretro.mfws.customer;

import com.lorretro.mfws.work.TrackFrameworkResource;

/**
 * 客户区域、行业等多级选项中一个父选项的子选项：与组织架构的 TrackFrameworkResource 相同
 */
public class CustomerAddOption extends TrackFrameworkResource {
}
