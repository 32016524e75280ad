package synetia.common;

import java.util.List;

/**
 * Products register their name here when their bundle is active.
 */
public interface IProductRegistry {

	/**
	 * The type's contract is to call this once a product's bundle is active.
	 */
	public void register(String pProduct);

	public List<String> listRegisteredProducts();
}
