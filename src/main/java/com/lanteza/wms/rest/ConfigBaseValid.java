package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/** Bean validation of a config object: runs its own isValid(context). */
@Documented
@Inherited
@Constraint(validatedBy = ConfigBaseValid.Validator.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface ConfigBaseValid
{
	String message() default "";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	public static class Validator implements ConstraintValidator<ConfigBaseValid, ConfigBase>
	{
		public void initialize(ConfigBaseValid annotation)
		{
		}

		public boolean isValid(ConfigBase value, ConstraintValidatorContext context)
		{
			// A null config counts as valid, as Bean Validation convention expects; requiring a
			// value is left to @NotNull.
			if (value == null)
				return true;
			boolean ret = value.isValid(context);
			// On failure the default violation, whose message is empty, is dropped so only the
			// violations the config added remain; context may be null when called directly.
			if (!ret && context != null)
				context.disableDefaultConstraintViolation();
			return ret;
		}
	}
}
