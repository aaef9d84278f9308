// Stand-in for the platform's property metadata (kd.bos.dataentity.metadata.IDataEntityProperty).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
}
