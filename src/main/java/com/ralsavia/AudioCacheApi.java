package com.ralsavia;

/**
 * Marks AudioCacheService as the cache API. The screens only ever hold a null reference of this
 * type, so it declares no methods; they call the service's methods directly.
 */
public interface AudioCacheApi {
}
