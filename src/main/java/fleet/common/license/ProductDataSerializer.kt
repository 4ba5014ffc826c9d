/*
 * Rebuilds ProductData values from a serialized list of product surrogates, keeping list order.
 */
package fleet.common.license

import com.jetbrains.ls.data.ProductData
import fleet.util.serialization.DataSerializer
import kotlinx.serialization.builtins.ListSerializer

internal object ProductDataSerializer : DataSerializer<List<ProductData>, List<ProductDataSurrogate>>(ListSerializer(ProductDataSurrogate.serializer())) {
  override fun fromData(data: List<ProductDataSurrogate>): List<ProductData> {
    // Each element goes through toProductData, so unparseable date strings make the whole list
    // fail.
    return data.map { it.toProductData() }
  }

  override fun toData(value: List<ProductData>): List<ProductDataSurrogate> {
    error("not implemented")
  }
}
