/*
 * Records one store of an object into a field of another. DeltaExtractor.extract looks for the
 * first update, in traversal order, whose container and value ids both equal its arguments, and
 * follows both objects back from just before that statement.
 */
package org.cydavio.trace;

/**
 * フィールドへの書き込み
 * fieldName is "Class.field"; the value is the object that was stored.
 */
public class FieldUpdate extends Statement {
	private String fieldName;
	private String containerClassName;
	/**
	 * Compared as srcObjectId.equals(containerObjId), so a null here, as TraceJSON gives for an
	 * absent member, simply fails to match.
	 */
	private String containerObjId;
	private String valueClassName;
	private String valueObjId;

	public FieldUpdate(String fieldName, String containerClassName, String containerObjId,
			String valueClassName, String valueObjId, int lineNo, long timeStamp) {
		super(lineNo, timeStamp);
		this.fieldName = fieldName;
		this.containerClassName = containerClassName;
		this.containerObjId = containerObjId;
		this.valueClassName = valueClassName;
		this.valueObjId = valueObjId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getContainerClassName() {
		return containerClassName;
	}

	public String getContainerObjId() {
		return containerObjId;
	}

	public String getValueClassName() {
		return valueClassName;
	}

	public String getValueObjId() {
		return valueObjId;
	}
}
