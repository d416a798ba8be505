package model;

/**
 * One cart item of an order request sent to the shop's server (ImageUtils.createOrderItem builds it).
 */
public class OrderItem {
}
