package com.lanteza.wms.webapp;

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

/**
 * Validates a manager form model by its own isValid: the model adds one violation per bad field.
 */
@Documented
@Inherited
@Constraint(validatedBy = ModelBaseValid.Check.class)
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface ModelBaseValid
{
	String message() default "{common.formError}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	public static class Check implements ConstraintValidator<ModelBaseValid, ModelBase>
	{
		@Override
		public void initialize(ModelBaseValid constraintAnnotation)
		{
		}

		@Override
		public boolean isValid(ModelBase value, ConstraintValidatorContext context)
		{
			// A null model is reported as valid, which leaves the null case to other constraints.
			if (value == null)
				return true;
			// With the default violation off, only the model's own violations are reported. If the
			// model returns false and adds none, no message is shown at all.
			context.disableDefaultConstraintViolation();
			return value.isValid(context);
		}
	}
}
