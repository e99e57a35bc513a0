package t3.eldanex.mongodb.querybuilder;

/* SKELETON */
public class ValueEditor {
}
