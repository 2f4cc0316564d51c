/*
 * Stand-in for the AWS Lambda invoker (com.amazonaws:aws-android-sdk-lambda), which no registry
 * serves: marks an interface method as a call of the named Lambda function.
 */
package com.amazonaws.mobileconnectors.lambdainvoker

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class LambdaFunction(val functionName: String = "")
