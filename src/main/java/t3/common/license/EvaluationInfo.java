package t3.common.license;

public class EvaluationInfo {
}
