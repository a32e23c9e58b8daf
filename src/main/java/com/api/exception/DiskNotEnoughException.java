package com.api.exception;

/**
 * 磁盘空间不够异常
 */
public class DiskNotEnoughException extends Exception {
}
