/*
 * Supplies aggregation-pipeline field names to the completion logic inherited from
 * MongoCompletionProvider2. The pipeline supplier yields a pair of a stage count and a stage list,
 * and only that many leading stages are read. Enabled stages other than $match are parsed with
 * JsonParser2, and a $group stage discards the stages before it. The top-level field names of the
 * remaining stages become "field-key" items merged into the member maps. For value positions, each
 * map is also merged in "$"-prefixed form, and schema fields of the collection are added only
 * while no enabled $group is counted.
 */
package t3.utils.completion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.math3.util.Pair;

import t3.eldanex.gui.aggregation.stages.EmbeddedFieldsMode;
import app.utils.CompletionItem;
import app.utils.document.DocumentField;
import t3.utils.shell.json.parser.JsonParser2;

public class AggregateFieldLoader extends MongoCompletionProvider2 {

    /**
     * The suppliers are raw-typed and read on every call, so each completion sees the current
     * values; they are cast to String and to a pair of count and stage list.
     */
    private final Supplier databaseSupplier;
    private final Supplier collectionSupplier;
    private final Supplier pipelineSupplier;

    public AggregateFieldLoader(Supplier pipelineSupplier, Supplier databaseSupplier, Supplier collectionSupplier) {
        this.pipelineSupplier = pipelineSupplier;
        this.databaseSupplier = databaseSupplier;
        this.collectionSupplier = collectionSupplier;
    }

    @Override
    protected void addExtraMembers(Map targetMemberSet, ParseNode currentNode, ParseContext currentContext, ScanState scanState) {
        boolean hasEnabledGroup;
        @SuppressWarnings("unchecked") Pair<Integer, List<EmbeddedFieldsMode>> stages = (Pair<Integer, List<EmbeddedFieldsMode>>) pipelineSupplier.get();
        
        List<DocumentField> effectiveDocuments = collectEffectiveDocuments(stages);
        
        // Only top-level names are gathered, all under the "" key; e.g. stages with fields total
        // and name, then name and count, give "" to [count, name, total].
        Map<String, List<CompletionItem>> newMemberSet = collectFieldKeys(effectiveDocuments);
        
        @SuppressWarnings("unchecked") Pair<Integer, List<EmbeddedFieldsMode>> currentStages = (Pair<Integer, List<EmbeddedFieldsMode>>) pipelineSupplier.get();
        hasEnabledGroup = hasEnabledGroup(currentStages);
        if (hasEnabledGroup) {
            // an enabled $group stage replaces the collection's fields
            targetMemberSet.clear();
        }
        // Items already in targetMemberSet stay ahead of the pipeline names and duplicates are
        // dropped; after the clear above, only pipeline names remain.
        mergeInto(targetMemberSet, newMemberSet);
    }

    /**
     * Each field map is merged twice, once as is and once through prefixKeys, so both plain keys
     * and "$field" references are offered; collection fields go in first and only when no enabled
     * $group is counted.
     */
    @Override
    protected void addExtraMapMembers(Map valueMemberMap, ParseNode currentNode, ParseContext currentContext, ScanState scanState) {
        @SuppressWarnings("unchecked") Pair<Integer, List<EmbeddedFieldsMode>> stages = (Pair<Integer, List<EmbeddedFieldsMode>>) pipelineSupplier.get();
        boolean hasEnabledGroup = hasEnabledGroup(stages);
        String databaseName;
        String collectionName;
        
        if (!hasEnabledGroup) {
            databaseName = (String) databaseSupplier.get();
            collectionName = (String) collectionSupplier.get();
            DocumentField collectionFields = getSchema().collectionDocuments(databaseName, collectionName);
            // indexFieldKeys groups the sampled collection fields by parent path, so nested fields
            // get their own keys, unlike the pipeline map, which has only the "" key.
            Map<String, List<CompletionItem>> referenceFieldMap2 = ShellCompletionSource.indexFieldKeys(collectionFields);
            Map<String, List<CompletionItem>> referenceFieldPathMap2 = prefixKeys(referenceFieldMap2);
            mergeInto(valueMemberMap, referenceFieldMap2);
            mergeInto(valueMemberMap, referenceFieldPathMap2);
        }
        
        List<DocumentField> templateEffectiveDocuments = collectEffectiveDocuments(stages);
        Map<String, List<CompletionItem>> referenceFieldMap = collectFieldKeys(templateEffectiveDocuments);
        Map<String, List<CompletionItem>> referenceFieldPathMap = prefixKeys(referenceFieldMap);
        
        mergeInto(valueMemberMap, referenceFieldMap);
        mergeInto(valueMemberMap, referenceFieldPathMap);
    }

    /**
     * Gives false for a null count or a count below 1; otherwise it scans only the first
     * stageCount stages, so the count must not exceed the list size or subList throws
     * IndexOutOfBoundsException.
     */
    private static boolean hasEnabledGroup(Pair<Integer, List<EmbeddedFieldsMode>> stages) {
        Integer stageCount = stages.getFirst();
        if (stageCount != null && stageCount >= 1) {
            boolean hasEnabledGroup = stages.getSecond().subList(0, stageCount).stream()
            	.anyMatch(s -> "$group".equals(s.getOperator()) && s.isEnabled());
            return hasEnabledGroup;
        }
        return false;
    }
    
    /**
     * The count is unboxed for the loop, so it must be non-null here. Example with count 4:
     * enabled $project, $match, enabled $group, disabled $addFields yields only the $group tree;
     * $project is cleared by the group, and $match and the disabled stage are skipped.
     */
    private static List<DocumentField> collectEffectiveDocuments(Pair<Integer, List<EmbeddedFieldsMode>> stages) {
        List<DocumentField> resultDocuments = new ArrayList<>();
        
        Integer stageCount = stages.getFirst();
        List<EmbeddedFieldsMode> pipeline = stages.getSecond();
        JsonParser2 parser2 = new JsonParser2();
        
        for (int i = 0; i < stageCount; i++) {
            EmbeddedFieldsMode nodeStage1 = pipeline.get(i);
            if (!nodeStage1.isEnabled() || "$match".equals(nodeStage1.getOperator()))
            	continue;
            
            try {
                DocumentField tree = parser2.parse(nodeStage1.getStageText(), false);
                
                if ("$group".equals(nodeStage1.getOperator())) {
                    // last group resets the available fields
                    resultDocuments.clear();
                }
                resultDocuments.add(tree);
            } catch (Exception e) {
                // try the next one
            }
        }
        
        return resultDocuments;
    }

    /**
     * Only direct children of each parsed stage are read. The cast names
     * app.utils.document.FieldNode in full because this package has its own FieldNode. The
     * singleton map is immutable, so it can be a merge source but not a mergeInto target.
     */
    private static Map<String, List<CompletionItem>> collectFieldKeys(List<DocumentField> referenceDocuments) {
        Set<String> names = new HashSet<>();
        for (DocumentField referenceDocument : referenceDocuments) {
        	((List<app.utils.document.FieldNode>) referenceDocument.getChildren()).forEach(field -> names.add(field.getName()));
        }
        
        List<CompletionItem> members = names.stream().sorted().map(p -> new CompletionItem(p, "field-key")).collect(Collectors.toList());
        
        return Collections.singletonMap("", members);
    }

    /**
     * Each touched list is replaced by a new list: existing items first, then new ones,
     * deduplicated by CompletionItem.equals with the first kept. E.g. "" to [a, b] merged with ""
     * to [b, c] gives [a, b, c] when items with equal names are equal. The target map must accept
     * put.
     */
    private static void mergeInto(Map<String, List<CompletionItem>> collectionFieldMap, Map<String, List<CompletionItem>> projectedFieldMap) {
        for (Entry<String, List<CompletionItem>> entry : projectedFieldMap.entrySet()) {
            String pathKey = entry.getKey();
            List<CompletionItem> entryMembers = new ArrayList<>(entry.getValue());
            
            if (!collectionFieldMap.containsKey(pathKey)) {
                collectionFieldMap.put(pathKey, new ArrayList<>());
            }
            
            List<CompletionItem> currentFieldList = collectionFieldMap.get(pathKey);
            List<CompletionItem> unionList = new ArrayList<>(entryMembers.size() + currentFieldList.size());
            unionList.addAll(currentFieldList);
            unionList.addAll(entryMembers);
            
            Stream<CompletionItem> distinctKeys = unionList.stream().distinct();
            
            collectionFieldMap.put(pathKey, distinctKeys.collect(Collectors.toList()));
        }
    }
    
    /**
     * Example: {"": [a], "x": [b]} becomes {"": [$a], "$x": [b]}. Top-level names become
     * "field-reference" items that keep the source item's qualified and styled name suppliers,
     * while prefixed nested keys share the original member list object.
     */
    private static Map<String, List<CompletionItem>> prefixKeys(Map<String, List<CompletionItem>> referenceFields) {
        Map<String, List<CompletionItem>> result = new HashMap<>();
        
        for (Entry<String, List<CompletionItem>> entry : referenceFields.entrySet()) {
            String prefixedKey = entry.getKey();
            List<CompletionItem> fieldMembers = entry.getValue();
            
            if (prefixedKey.equals("")) {
                // transform field infos into field references
                List<CompletionItem> referenceMembers = new ArrayList<>();
                for (CompletionItem field : fieldMembers) {
                    CompletionItem reference = new CompletionItem("$" + field.getName(), "field-reference", field.getQualifiedNameSupplier(), field.getStyledNameSupplier());
                    referenceMembers.add(reference);
                }
                
                result.put(prefixedKey, referenceMembers);
            } else {
                // prefix keys
                prefixedKey = "$" + prefixedKey;
                result.put(prefixedKey, fieldMembers);
            }
        }
        
        return result;
    }
}
