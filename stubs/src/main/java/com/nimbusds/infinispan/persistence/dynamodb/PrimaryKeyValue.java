/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.infinispan.persistence.dynamodb;


import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * DynamoDB primary key value: the hash (partition) key value and the
 * optional range (sort) key value.
 *
 * @param hashKeyValue  The hash key value.
 * @param rangeKeyValue The range key value, {@code null} if the table has
 *                      no range key.
 */
public record PrimaryKeyValue(String hashKeyValue, @Nullable String rangeKeyValue) {}
