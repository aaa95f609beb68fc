/*
 * Lock stages for lockOrRelease: forward matching and reverse unmatching.
 */
package kd.tmc.bei.service.tcc;

/**
 * TCC各阶段的锁：正向匹配（TRY/CONFIRM/CANCEL）与反向取消匹配（REVERSE_*）
 */
public enum TccLockEnum {
    TRY, CONFIRM, CANCEL, REVERSE_TRY, REVERSE_CONFIRM, REVERSE_CANCEL
}
