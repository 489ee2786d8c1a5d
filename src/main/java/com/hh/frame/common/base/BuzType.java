/*
 * Kinds of masking rule: constant, clob, blob, or others.
 */
package com.hh.frame.common.base;

/**
 * 脱敏规则类型
 */
public enum BuzType
{
    constant, clob, blob, others
}
