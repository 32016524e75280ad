package synetia.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@linkplain IProductRegistry}; a product registered twice is kept once.
 */
public class ProductRegistry implements IProductRegistry {

	/**
	 * Guarded by this; the order of first registration is kept.
	 */
	private final List<String> products = new ArrayList<String>();

	@Override
	public synchronized void register(String pProduct) {
		if (!products.contains(pProduct))
			products.add(pProduct);
	}

	@Override
	public synchronized List<String> listRegisteredProducts() {
		// A copy, so callers can iterate without the lock and cannot change the registry.
		return new ArrayList<String>(products);
	}
}
