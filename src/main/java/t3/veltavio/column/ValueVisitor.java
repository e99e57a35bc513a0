/*
 * One callback per ValueType constant, chosen by ValueType.visit, each returning a result.
 */
package t3.veltavio.column;

public interface ValueVisitor {

  Object visitString();

  Object visitBool();

  Object visitBytes();

  Object visitTimestamp();

  Object visitDouble();

  Object visitInt32();

  Object visitJson();

  Object visitInt64();

  Object visitDecimal();
}
