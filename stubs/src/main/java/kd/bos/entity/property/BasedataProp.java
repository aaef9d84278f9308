// Stand-in for the platform's base-data reference property (kd.bos.entity.property.BasedataProp).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataProp implements IDataEntityProperty {
}
