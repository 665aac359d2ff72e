// Stand-in for toro: the key under which a Container keeps an item's playback position.
package im.ene.toro;

public interface CacheManager {
    /** Keys playback positions by list order. */
    CacheManager DEFAULT = order -> order;

    /**
     * The library's interface also maps keys back to orders with getOrderForKey.
     */
    Object getKeyForOrder(int order);
}
