package app.home2;

/**
 * Marks a home row that shows nothing (a missing section keeps its slots with these).
 */
public class EmptyItem {
}
