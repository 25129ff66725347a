/*
 * Holds one configuration entry that says what to read from an MBean. The entry names the MBean,
 * then either one attribute or one operation with its parameters, plus the metric name, metric
 * type and numeric adjustments for the result. The no-arg constructor and the setters let a loader
 * fill the entry one property at a time. The other constructors cover the attribute, operation and
 * name-only forms. Equality and hashing ignore the case of the text fields, so a set of elements
 * holds only one of two entries that differ just in letter case.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.metrics.MetricType;
import com.ca.apm.agent.jmxclient.metrics.MetricValueTransformer;

import java.util.List;

public class BeanConfigElement implements Cloneable {

	private String objectName;
	private String attribute;
	private String metricName;
	private String metricType;
	/**
	 * Both numeric adjustments, 1 and 0 by default, take part in equals and hashCode as exact
	 * double values.
	 */
	private double valueFactor = 1;
	private double valueAddition = 0;
	private String valueTransformer;
	private String operationName;
	private List<String> operationParameters;
	
	/**
	 * Neither this nor valueTransformer takes part in equals or hashCode. Two elements that differ
	 * only in their transformers are therefore equal, and a HashSet keeps just the first one
	 * added.
	 */
	private MetricValueTransformer valueSpecialTransformer;
	/**
	 * Defaults to true and is compared in equals, so elements that differ only in this flag are
	 * distinct.
	 */
	private boolean singleValueTransfomer = true;
	
	private String statisticType;

	
	public BeanConfigElement() {
	}

	public BeanConfigElement(String objectName, String attribute) {
		this.objectName = objectName;
		this.attribute = attribute;
	}

	public BeanConfigElement(String objectName, String operationName, List<String> operationParameters) {
		this.objectName = objectName;
		this.operationName = operationName;
		this.operationParameters = operationParameters;
	}

	public BeanConfigElement(String objectName) {
		this.objectName = objectName;
	}

	public String getObjectName() {
		return objectName;
	}
	
	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}
	
	public String getAttribute() {
		return attribute;
	}
	
	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}
	
	public String getMetricName() {
		return metricName;
	}
	
	public void setMetricName(String metricName) {
		this.metricName = metricName;
	}
	
	public String getMetricType() {
		return metricType;
	}
	
	/**
	 * A null type gives null. Otherwise the text is upper-cased before the enum lookup, so letter
	 * case in configuration does not matter. Text with no matching constant makes Enum.valueOf
	 * throw IllegalArgumentException.
	 */
	public MetricType getMetricTypeEnum() {
		return (metricType == null? null :  MetricType.valueOf(getMetricType().toUpperCase()));
	}

	public void setMetricType(String metricType) {
		this.metricType = metricType;
	}
	
	public double getValueFactor() {
		return valueFactor;
	}
	
	public void setValueFactor(double valueFactor) {
		this.valueFactor = valueFactor;
	}
	
	public double getValueAddition() {
		return valueAddition;
	}
	
	public void setValueAddition(double valueAddition) {
		this.valueAddition = valueAddition;
	}
	
	public String getValueTransformer() {
		return valueTransformer;
	}

	public void setValueTransformer(String transformer) {
		this.valueTransformer = transformer;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("objectName: ").append(objectName);
		sb.append(", attribute:").append(attribute)
		.append(", metricName: ").append(metricName)
		.append(", metricType: ").append(metricType)
		.append(", operationName: ").append(operationName)
		.append(", operationParameters: ").append(operationParameters == null? "" : operationParameters.toString())
		.append(", valueFactor: ").append(valueFactor)
		.append(", valueAddition: ").append(valueAddition)
		.append(", valueTransformer: ").append(valueTransformer)
		.append(", singleValueTransfomer: =").append(singleValueTransfomer)
		.append(", statisticType: =").append(statisticType);
		return sb.toString();
	}

	

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each text field is lower-cased before hashing so that the hash agrees with the
		// equalsIgnoreCase checks in equals. metricType is left out of the hash, which is allowed
		// because a hash may ignore a field that equals compares.
		result = prime * result + ((objectName == null) ? 0 : objectName.toLowerCase().hashCode());
		result = prime * result + ((attribute == null) ? 0 : attribute.toLowerCase().hashCode());
		result = prime * result + ((metricName == null) ? 0 : metricName.toLowerCase().hashCode());
		result = prime * result + ((operationName == null) ? 0 : operationName.toLowerCase().hashCode());
		// The list is hashed through its toString form, the same form equals compares, so lists
		// whose items differ only in case hash alike.
		result = prime * result + ((operationParameters == null) ? 0 : operationParameters.toString().toLowerCase().hashCode());
		result = prime * result + String.valueOf(singleValueTransfomer).hashCode();
		result = prime * result + ((statisticType == null) ? 0 : statisticType.toLowerCase().hashCode());
		// The double is added in floating point and then truncated to an int. For example, a
		// running result of 10 and a factor of 1.5 give 310 + 1.5 = 311.5, which becomes 311.
		result = (int) (prime * result + valueFactor);
		result = (int) (prime * result + valueAddition);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// this will deny equals agains childs
		if (getClass() != obj.getClass())
			return false;
		BeanConfigElement other = (BeanConfigElement) obj;
		// Each text field matches when both sides are null or when both hold the same text apart
		// from case.
		if (objectName == null) {
			if (other.objectName != null)
				return false;
		} else if (!objectName.equalsIgnoreCase(other.objectName))
			return false;
		
		if (attribute == null) {
			if (other.attribute != null)
				return false;
		} else if (!attribute.equalsIgnoreCase(other.attribute))
			return false;
		if (metricName == null) {
			if (other.metricName != null)
				return false;
		} else if (!metricName.equalsIgnoreCase(other.metricName))
			return false;
		
		if (metricType == null) {
			if (other.metricType != null)
				return false;
		} else if (!metricType.equalsIgnoreCase(other.metricType))
			return false;
		
		if (operationName == null) {
			if (other.operationName != null)
				return false;
		} else if (!operationName.equalsIgnoreCase(other.operationName))
			return false;

		// Lists are compared through their toString form ignoring case. For example, [A, b] equals
		// [a, B]; a null list equals only a null list.
		if (operationParameters == null) {
			if (other.operationParameters != null)
				return false;
		} else if (other.operationParameters == null
				|| !operationParameters.toString().equalsIgnoreCase(other.operationParameters.toString()))
			return false;

		if (singleValueTransfomer != other.singleValueTransfomer)
			return false;

		if (statisticType == null) {
			if (other.statisticType != null)
				return false;
		} else if (!statisticType.equalsIgnoreCase(other.statisticType))
			return false;

		// The doubles are compared with exact inequality, with no tolerance for rounding.
		if (valueFactor != other.valueFactor)
			return false;
		if (valueAddition != other.valueAddition)
			return false;
		return true;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public List<String> getOperationParameters() {
		return operationParameters;
	}

	public void setOperationParameters(List<String> operationParameters) {
		this.operationParameters = operationParameters;
	}

	public MetricValueTransformer getValueSpecialTransformer() {
		return valueSpecialTransformer;
	}

	public void setValueSpecialTransformer(MetricValueTransformer valueSpecialTransformer) {
		this.valueSpecialTransformer = valueSpecialTransformer;
	}

	public boolean isSingleValueTransfomer() {
		return singleValueTransfomer;
	}

	public void setSingleValueTransfomer(boolean singleValueTransfomer) {
		this.singleValueTransfomer = singleValueTransfomer;
	}
	
	public String getStatisticType() {
		return statisticType;
	}
	
	public void setStatisticType(String statisticType) {
		this.statisticType = statisticType;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies field by field, so the clone shares the same operationParameters
		// list and the same transformer object as the source.
		return super.clone();
	}
}
