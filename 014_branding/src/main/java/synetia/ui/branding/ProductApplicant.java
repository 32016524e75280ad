package synetia.ui.branding;

import synetia.common.IProductRegistry;

public class ProductApplicant
{

	public ProductApplicant() {

	}

	/**
	 * Registers the fixed product name "SyneTia" with the given registry on every call.
	 */
	public void bindProductRegistry(IProductRegistry productRegistry) {
		productRegistry.register("SyneTia");
	}

}
