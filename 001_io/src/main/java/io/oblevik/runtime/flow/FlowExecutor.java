package io.oblevik.runtime.flow;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.flow.trace.ActionExecutedEvent;
import io.oblevik.runtime.flow.trace.ConditionEvaluatedEvent;
import io.oblevik.runtime.flow.trace.EnterNodeEvent;
import io.oblevik.runtime.flow.trace.LeaveNodeEvent;
import io.oblevik.runtime.flow.trace.TransitionEvent;
import io.oblevik.runtime.helper.TypeConverter;
import io.oblevik.runtime.invoker.GroovyFunctionInvoker;
import io.oblevik.runtime.model.GroovyFunction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.stream.Collectors.toMap;

public class FlowExecutor {

    private static final Logger log = LoggerFactory.getLogger(FlowExecutor.class);

    private final GroovyFunctionInvoker invoker;
    private final OblevikEngine engine;
    private final Flow flow;
    private final String flowName;
    private final OblevikContext ctx;
    private final Map<String, Node> nodes;
    private final Map<String, Variable> variables;
    private final Map<String, Object> arguments;
    private Node currentNode;
    private final FlowResult result = new FlowResult();

    public FlowExecutor(OblevikEngine engine, GroovyFunctionInvoker invoker, Flow flow, String flowName, Object[] args) {
        this.engine = engine;
        this.invoker = invoker;
        this.flow = flow;
        this.flowName = flowName;
        this.ctx = getContext(args);
        this.arguments = getArguments(args);
        this.nodes = mapNodes(flow);
        this.variables = mapVariables(flow);
    }

    public FlowResult execute() {

        log.info("start executing flow with nodes: {}", nodes.keySet());

        // get the starting point
        Node node = nodes.get(flow.getStartNodeId());

        // keep transferring the flow from node-to-node until no more left
        while (node != null) {
            final Node target = execNode(node);
            log.info("transition from {} to {}", node, target);
            node = target;
        }

        result.setResult(
            variables.entrySet()
                .stream()
                .filter(v -> v.getValue().isReturned())
                .filter(v -> v.getValue().getValue() != null)
                .collect(toMap(Map.Entry::getKey, e -> e.getValue().getValue()))
        );

        return result;
    }

    private static Map<String, Variable> mapVariables(Flow flow) {
        return flow.getVariables().stream().collect(toMap(Variable::getName, Variable::copy));
    }

    private static Map<String, Node> mapNodes(Flow flow) {
        return flow.getNodes().stream().collect(toMap(Node::getId, Function.identity()));
    }

    private Map<String, Object> getArguments(Object[] args) {
        return args != null && args.length > 1 ? buildArgs(args) : Collections.emptyMap();
    }

    private static OblevikContext getContext(Object[] args) {
        return args != null && args.length > 0 && args[0] instanceof OblevikContext
            ?
            (OblevikContext) args[0]
            :
            new OblevikContext();
    }

    /**
     * Executes provided node, retrieve the result store it in a given variable and
     * transitions the flow to another node following links (if the condition hits) or
     * default node
     *
     * @param node the node to execute
     * @return the node to transition to or null if it is the final node
     */
    private Node execNode(Node node) {
        log.info("executing node {}", node);
        this.currentNode = node;
        result.addEvent(new EnterNodeEvent(flowName, node.getId(), varSnapshotSupplier()));
        for (Action action : node.getActions()) {
            execAction(action);
        }
        for (Variable var : variables.values()) {
            log.info("  {} = {}   ({})", pad(var.getName(), 15), pad(var.getValue() + "", 10), var.getType());
        }
        result.addEvent(new LeaveNodeEvent(flowName, currentNode.getId(), varSnapshotSupplier()));
        for (Link link : node.getLinks()) {
            boolean passed = checkCondition(node, link.condition);
            result.addEvent(new ConditionEvaluatedEvent(flowName, currentNode.getId(), link.condition, passed));
            if (passed) {
                result.addEvent(new TransitionEvent(flowName, node.getId(), link.target, link.condition));
                return nodes.get(link.target);
            }
        }
        return nodes.get(currentNode.getDefaultNextNode());
    }

    /**
     * Executes provided action, retrieve the result store it in a given variable
     *
     * @param action the action to execute
     */
    private void execAction(Action action) {
        final Variable var = getVar(action.getOutputVariable());
        final Object value = switch (action.getType()) {
            case DECISION_TABLE -> engine.get(action.getValue(), ctx).get();
            case FUNCTION -> engine.call(action.getValue(), ctx, getActionArgs(action));
            case FLOW -> engine.flow(action.getValue(), ctx, getActionArgs(action));
            case EXPRESSION -> evalExpr(currentNode, action.getValue());
        };
        var.setValue(value);

        // if we run a sub-flow we want to include its trace in this flow's trace
        if (action.getType() == ActionType.FLOW) {
            result.addEvents(((FlowResult) value).getTrace().getEvents());
        }
        result.addEvent(new ActionExecutedEvent(flowName, currentNode.getId(), action, value, varSnapshotSupplier()));
    }

    private Object[] getActionArgs(Action action) {
        return action.getArguments()
            .stream()
            .map(this::getArgumentValue)
            .toArray();
    }

    private Map<String, Object> buildArgs(Object[] argsValues) {
        if (argsValues == null || argsValues.length == 1) {
            return Collections.emptyMap();
        }
        Map<String, Object> flowArguments = new HashMap<>();
        int i = 1;
        Iterator<String> iterator = flow.getArguments().iterator();
        while (iterator.hasNext() && i < argsValues.length) {
            String next = iterator.next();
            flowArguments.put(next, argsValues[i++]);
        }
        return flowArguments;
    }

    private Object getArgumentValue(ActionArgument argument) {
        return switch (argument.getSourceType()) {
            case LITERAL -> argument.getValue();
            case INPUT -> getArg(argument.getValue().toString());
            case VARIABLE -> getVar(argument.getValue().toString()).getValue();
        };
    }

    /**
     * Checks whether the given condition for the given node is satisfied
     *
     * @param node      a node related to a condition
     * @param condition a condition to check
     * @return true means that the condition is satisfied (and that the transition to the target node should occur)
     */
    private boolean checkCondition(Node node, String condition) {
        if (StringUtils.isEmpty(condition) || condition.equals("else")) {
            log.info("condition [{}] result: {}", condition, true);
            return true;
        }
        int tempFunId = conditionId.decrementAndGet();
        String funCode = "condition_" + node.getId() + tempFunId;
        GroovyFunction fun = new GroovyFunction(tempFunId, tempFunId, funCode, createArgsPrototype(), condition);
        Object obj = invoker.invoke(fun, createArgsValues());
        final boolean result = converter.getBoolean(obj);
        log.info("condition [{}] result: {}", condition, result);
        return result;
    }

    /**
     * Evaluates an expression within a context of node, context and variables
     *
     * @param node node
     * @param expr an expression to be evaluated
     * @return result of the evaluation
     */
    private Object evalExpr(Node node, String expr) {
        int tempFunId = conditionId.decrementAndGet();
        String funCode = "expt_" + node.getId() + tempFunId;
        GroovyFunction fun = new GroovyFunction(tempFunId, tempFunId, funCode, createArgsPrototype(), expr);
        return invoker.invoke(fun, createArgsValues());
    }

    /**
     * Creates a list of arguments for Groovy function
     *
     * @return argument prototype "ctx,var1,var2..."
     */
    private String createArgsPrototype() {
        StringBuilder buf = new StringBuilder("ctx");
        for (Variable var : variables.values()) {
            buf.append(',').append(var.getName());
        }
        return buf.toString();
    }

    /**
     * Creates a list of values for Groovy function
     *
     * @return argument values
     */
    private Object[] createArgsValues() {
        Object[] args = new Object[variables.size() + 1];
        args[0] = ctx;
        int i = 0;
        for (Variable var : variables.values()) {
            args[++i] = var.getValue();
        }
        return args;
    }

    private Variable getVar(String varName) {
        return variables.computeIfAbsent(varName, v -> {
            throw new OblevikRuntimeException("Action outputVariable " + varName + " not found in flow variables");
        });
    }

    private Object getArg(String name) {
        if (!arguments.containsKey(name)) {
            throw new OblevikRuntimeException("Action argument " + name + " not found in flow variables");
        }
        return arguments.get(name);
    }

    /**
     * Helper function that pads labels in execution log
     *
     * @param text original text
     * @param size required size
     * @return padded text
     */
    private String pad(String text, int size) {
        return StringUtils.rightPad(text, size);
    }

    private List<Variable> getVarSnapshot() {
        return variables.values().stream().map(Variable::copy).collect(Collectors.toList());
    }

    /**
     * Takes the snapshot now, so a trace event shows the values of its own moment.
     */
    private Supplier<List<Variable>> varSnapshotSupplier() {
        List<Variable> snapshot = getVarSnapshot();
        return () -> snapshot;
    }

    private static final AtomicInteger conditionId = new AtomicInteger(0);
    private static final TypeConverter converter = TypeConverter.getInstance();

}
